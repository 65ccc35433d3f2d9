// Stand-in for the system's ContentResolver-to-DocumentsProvider dispatch: on a device, a query with a
// CancellationSignal reaches a documents provider as query(Uri, String[], Bundle, CancellationSignal);
// Robolectric's ContentResolver calls the older six-argument form, which DocumentsProvider refuses. This
// shadow hands that call on to the Bundle form, as the system does. Robolectric's own ContentProvider
// shadow (the calling package) is kept for documents providers.
package system;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProvider;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider extends ShadowContentProvider {

    @RealObject
    private DocumentsProvider realProvider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
                           CancellationSignal cancellationSignal) {
        // The selection, its arguments and the sort order are dropped, since a null Bundle is
        // passed; on a device ContentResolver packs them into the query Bundle.
        return realProvider.query(uri, projection, (Bundle) null, cancellationSignal);
    }
}
