/*
 * Maps each market constant to a numeric code and back. One constant reports one of two codes
 * depending on a boolean, and the reverse lookup accepts both codes.
 */
package com.galvano.platform.common;

public enum Market {
    GOOGLE(1),
    ONESTORE(2) {
        @Override
        public int GetMarketCode(boolean pResult)
        {
            // pResult true gives 2 and false gives 5; ValueOf maps both codes back to this
            // constant.
            if(pResult) return 2;
            else return 5;
        }
    },
    MYCARD(21),
    ALIPAY(25),
    AMAZON(27)
    ;

    private int mMarketCode;
    Market(int code) {
        mMarketCode = code;
    }

    public static Market ValueOf(int code)
    {
        // 마켓코드가 들어옴...
        switch (code)
        {
            case 1:
                return GOOGLE;
            case 2:
                return ONESTORE;
            case 5:
                return ONESTORE;
            case 21:
                return MYCARD;
            case 25:
                return ALIPAY;
            case 27:
                return AMAZON;
        }
        // Any code not listed, such as 99, falls back to the constant with code 1.
        return GOOGLE;
    }

    public int GetMarketCode(boolean pResult)
    {
        // Constants without an override ignore pResult.
        return mMarketCode;
    }
}
