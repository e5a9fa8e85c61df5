/*
 * Builds the profile model once from the reply's result object: the constructor turns "user_info"
 * into a JoypleUser and each of the "services", "devices" and "games" arrays into a list of the
 * matching model, and the getters return those fields. A missing key yields null rather than an
 * empty list, so a null check tells "not in scope" apart from "in scope but empty". The lists are
 * plain ArrayLists handed out as they are, so a caller's change to one alters this profile.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile reply: {"user_info":{…},"services":[…],"devices":[…],"games":[…]}. The request's
 * scope decides which parts are present; a part that is absent reads as null.
 */
public class JoypleProfile extends JoypleObject {

    private final JoypleUser userInfo;
    private final List<JoypleService> services;
    private final List<JoypleDevice> devices;
    private final List<JoypleGame> games;

    public JoypleProfile(JSONObject json) {
        super(json);
        JSONObject inner = getInnerJSONObject();

        JSONObject user = inner.optJSONObject("user_info");
        userInfo = (user == null) ? null : new JoypleUser(user);

        JSONArray array = inner.optJSONArray("services");
        if (array == null) {
            services = null;
        } else {
            services = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for an element that is not an object, and the base
                // model then wraps an empty object, so such an element still takes a slot; e.g.
                // ["x",{…}] gives two services, the first with empty fields.
                services.add(new JoypleService(array.optJSONObject(i)));
            }
        }

        array = inner.optJSONArray("devices");
        if (array == null) {
            devices = null;
        } else {
            devices = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                devices.add(new JoypleDevice(array.optJSONObject(i)));
            }
        }

        array = inner.optJSONArray("games");
        if (array == null) {
            games = null;
        } else {
            games = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                games.add(new JoypleGame(array.optJSONObject(i)));
            }
        }
    }

    public JoypleUser getUserInfo() {
        return userInfo;
    }

    public List<JoypleService> getServices() {
        return services;
    }

    public List<JoypleDevice> getDevices() {
        return devices;
    }

    public List<JoypleGame> getGames() {
        return games;
    }
}
