// Stand-in for the maker's SDK agreement/prompt gate (sdk.common.agreement.core): the SDK is absent, so nothing is shown.
package sdk.common.agreement.core;

import android.app.Activity;

public class AgreementManager {

    private static final AgreementManager instance = new AgreementManager();

    public static AgreementManager getInstance() {
        return instance;
    }

    public boolean canShow(Object config, Activity activity) {
        return false;
    }
}
