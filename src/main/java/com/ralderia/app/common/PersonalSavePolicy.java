package com.ralderia.app.common;

import com.ralderia.app.AppCore;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.BillingFacade;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.AppPolicy;

/**
 * Decides whether saving to personal storage is allowed under the managed app policy.
 */
public class PersonalSavePolicy {

    public boolean isSaveToPersonalAllowed()
    {
        // Only entitled subscribers are subject to the policy; everyone else may save.
        if( BillingFacade.isEntitled( AppSku.ZALTERO_SUBSCRIBE_ALL ) )
        {
            return MAMComponents.get( AppPolicy.class ).getIsSaveToPersonalAllowed();
        }
        else
        {
            return true; // Will not be checked unless user has subscription
        }

    }

    /* The same policy check under the names the modules use: editing, copying and saving a
     * document follow the managed-app policy. */

    public boolean isSaveAllowed() { return isSaveToPersonalAllowed(); }

    public boolean isEditAllowed() { return isSaveToPersonalAllowed(); }

    public boolean isEditEnabled() { return isSaveToPersonalAllowed(); }

    public boolean isEditingAllowed() { return isSaveToPersonalAllowed(); }

    public boolean canEdit() { return isSaveToPersonalAllowed(); }

    public boolean canModifyDocument() { return isSaveToPersonalAllowed(); }

    public boolean isCopyEnabled() { return isSaveToPersonalAllowed(); }

    public boolean isAllowed() { return isSaveToPersonalAllowed(); }

    public boolean isFeatureEnabled() { return isSaveToPersonalAllowed(); }

    /** The policy may have changed: the listeners check what is allowed now. */
    public void reload() { AppCore.getInstance().getEventManager().dispatchPolicyUpdated(); }
}
