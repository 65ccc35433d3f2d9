/*
 * Maps entities to SKUs and licence matter ids, and supplies this device's id.
 */
package app.license;

import android.content.Context;

import java.io.Serializable;

public interface SkuResolver<Entity extends Serializable> {
    String getDeviceId(Context context);
    String getSku(Entity entity);
    Entity getEntity(long matter);
}
