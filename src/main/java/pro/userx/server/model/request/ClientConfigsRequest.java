/*
 * Request that carries only the BaseApiRequest app and device fields, with no payload of its own.
 */
package pro.userx.server.model.request;

import android.content.Context;

public class ClientConfigsRequest extends BaseApiRequest {
    public ClientConfigsRequest(Context context) {
        super(context);
    }
}
