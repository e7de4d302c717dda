package com.ralderia.app.common;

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
}
