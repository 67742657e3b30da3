/*
 * Builds an upload-token request keyed to a millisecond timestamp, which is sent as id and also
 * starts the token chain. timestamp is set when the instance is created, so reusing one instance
 * repeats the same id and token.
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.library.update.Md5Utils;
import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class GetUploadTokenInput implements MapSupplier {

    public long timestamp = System.currentTimeMillis();

    public String resourceType;

    @Override
    public Map getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "getuploadtoken");
        map.put("id", String.valueOf(timestamp));
        String time = String.valueOf(timestamp);

        // token is a double salted hash of the timestamp
        String token_first = Md5Utils.md5(time + "SALT_PLACEHOLDER_1");
        String token_second = Md5Utils.md5(token_first + "SALT_PLACEHOLDER_2");

        // The server receives the second digest in uppercase letters.
        map.put("token", token_second.toUpperCase());
        map.put("resource_type", resourceType);

        return map;
    }
}
