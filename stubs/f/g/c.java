// Stand-in for the maker's ad/common SDK configuration (f.g.c): holds nothing, the SDK is not present.
package f.g;

import com.prilaren.feedback.AppVersion;

public class c {

    public c(String adUnitId1, String adUnitId2, String adUnitId3, String adUnitId4, boolean flag1, boolean flag2,
             boolean flag3, String admobAppId, String appKey, String extra, String brand, AppVersion variant,
             String channel, boolean adsDisabled, String packageName) {
    }
}
