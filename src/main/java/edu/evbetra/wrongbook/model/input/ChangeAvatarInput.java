/*
 * Holds a url that getParams sends with the avatar-change action; the no-argument constructor
 * leaves url null until it is assigned.
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class ChangeAvatarInput implements MapSupplier {
    public String url;

    public ChangeAvatarInput() {
    }

    @Override
    public Map getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "chavatar");
        map.put("url", url);
        return map;
    }
}
