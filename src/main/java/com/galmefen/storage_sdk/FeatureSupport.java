/*
 * Holds per-operation on/off switches for storage features, read once from boolean app resources
 * when the object is built. Callers either query a single feature through the supportsX methods or
 * pass an Operation to checkSupported, which turns a disabled feature into an exception. No flag
 * changes after construction, so one instance answers the same way for its whole life.
 */
package com.galmefen.storage_sdk;

import android.content.Context;

import res.BoolRes;

class FeatureSupport {
    /**
     * These false initial values are always replaced by the constructor; they only matter if a
     * field is added without a matching resource read.
     */
    private boolean deleteEnabled = false;
    private boolean renameEnabled = false;
    private boolean copyEnabled = false;
    private boolean moveEnabled = false;
    private boolean removeEnabled = false;
    private boolean createDocumentEnabled = false;
    private boolean readDocumentEnabled = false;
    private boolean writeDocumentEnabled = false;

    /**
     * Each of the eight flags comes from its own boolean resource, so enabling a feature is a
     * resource change, not a code change.
     */
    FeatureSupport(Context context) {
        this.deleteEnabled = context.getResources().getBoolean(BoolRes.supportDelete);
        this.renameEnabled= context.getResources().getBoolean(BoolRes.supportRename);
        this.copyEnabled= context.getResources().getBoolean(BoolRes.supportCopy);
        this.moveEnabled= context.getResources().getBoolean(BoolRes.supportMove);
        this.removeEnabled= context.getResources().getBoolean(BoolRes.supportRemove);
        this.createDocumentEnabled= context.getResources().getBoolean(BoolRes.supportCreateDocument);
        this.readDocumentEnabled= context.getResources().getBoolean(BoolRes.supportReadDocument);
        this.writeDocumentEnabled= context.getResources().getBoolean(BoolRes.supportWriteDocument);
    }

    /**
     * Maps each enum constant to its flag; the default branch returns false, so an enum constant
     * added without a case here counts as unsupported.
     */
    private boolean isOperationSupported(FeatureSupport.Operation operation) {
         switch(operation) {
            case OpCreateDocument:
                return this.supportsCreateDocument();
            case OpDelete:
                return this.supportsDelete();
            case OpRename:
                return this.supportsRename();
            case OpCopy:
                return this.supportsCopy();
            case OpMove:
                return this.supportsMove();
            case OpRemove:
                return this.supportsRemove();
            case OpReadDocument:
                return this.supportsReadDocument();
            case OpWriteDocument:
                return this.supportsWriteDocument();
            default:
                return false;
        }
    }

    /**
     * Throws an unchecked exception with no message; for example, if the supportRename resource is
     * false, checkSupported(OpRename) throws while supportsRename() just returns false.
     */
    void checkSupported(FeatureSupport.Operation operation) throws UnsupportedOperationException {
        if(!this.isOperationSupported(operation)) {
            throw new UnsupportedOperationException();
        }
    }

    boolean supportsCopy() {
        return this.copyEnabled;
    }

    boolean supportsCreateDocument() {
        return this.createDocumentEnabled;
    }

    boolean supportsDelete() {
        return this.deleteEnabled;
    }

    boolean supportsMove() {
        return this.moveEnabled;
    }

    boolean supportsReadDocument() {
        return this.readDocumentEnabled;
    }

    boolean supportsRemove() {
        return this.removeEnabled;
    }

    boolean supportsRename() {
        return this.renameEnabled;
    }

    boolean supportsWriteDocument() {
        return this.writeDocumentEnabled;
    }


    enum Operation {
        OpCreateDocument,
        OpDelete,
        OpRename,
        OpCopy,
        OpMove,
        OpRemove,
        OpReadDocument,
        OpWriteDocument;
    }
}
