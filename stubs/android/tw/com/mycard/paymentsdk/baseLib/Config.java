/*
 * Stand-in for the MyCard payment SDK's tw.com.mycard.paymentsdk.baseLib.Config: the name of the
 * result Intent extra that holds the payment result JSON.
 */
package tw.com.mycard.paymentsdk.baseLib;

public class Config {
    public static String PaySDK_Result = "PaySDK_Result";
}
