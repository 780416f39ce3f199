/*
 * Returns a new builder for an Android companion-device association request on every call.
 */
package app.alert;

import android.companion.AssociationRequest;

public abstract class AssociationRequestFactory {
    public static AssociationRequest.Builder newAssociationRequestBuilder(){
         return new AssociationRequest.Builder();
    }
}
