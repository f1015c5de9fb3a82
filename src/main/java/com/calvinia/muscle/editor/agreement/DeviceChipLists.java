/*
 * Classifies a chip name string as high-end or mid-range by matching it against two fixed lists
 * that a static initializer fills once when the class loads. Both public checks go through one
 * matcher that lowercases the input and each list entry and strips their spaces and underscores. A
 * name counts as a match when its normalized form contains a normalized entry. Each check reads
 * only its own list, so a caller that tests both decides which result wins.
 */
package com.calvinia.muscle.editor.agreement;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceChipLists {
    /**
     * The capacity of 15 is only an initial size; the list grows to hold the 27 entries added
     * below.
     */
    private static final List<String> highEndChips = new ArrayList<>(15);
    private static final List<String> midRangeChips = new ArrayList<>();

    static {
        highEndChips.add("HisiliconKirin9000");
        highEndChips.add("HisiliconKirin990");
        highEndChips.add("HisiliconKirin980");
        highEndChips.add("HisiliconKirin970");
        highEndChips.add("HisiliconKirin820");
        highEndChips.add("kirin9000E");
        highEndChips.add("kirin9000");
        highEndChips.add("kirin990");
        highEndChips.add("kirin980");
        highEndChips.add("kirin970");
        highEndChips.add("kirin820");
        highEndChips.add("QualcommTechnologies,IncSM8350");
        highEndChips.add("QualcommTechnologies,IncSM8250");
        highEndChips.add("QualcommTechnologies,IncSM8150_Plus");
        highEndChips.add("QualcommTechnologies,IncSM8150");
        highEndChips.add("QualcommTechnologies,IncSM8150P");
        highEndChips.add("QualcommTechnologies,IncSDM845");
        highEndChips.add("QualcommTechnologies,IncSDM730GAIE");
        highEndChips.add("QualcommTechnologies,IncSDM730");
        highEndChips.add("QualcommTechnologies,IncSDM765");
        highEndChips.add("QualcommTechnologies,IncSDM765GATE");
        highEndChips.add("QualcommTechnologies,IncMSM8998");
        highEndChips.add("SAMSUNGExynos9820");
        highEndChips.add("SAMSUNGExynos9810");
        highEndChips.add("SAMSUNGExynos8895");
        // 联发科高端机型
        highEndChips.add("MT6885");
        highEndChips.add("MTK6785");
        midRangeChips.add("QualcommTechnologies,IncSDM636");
        midRangeChips.add("QualcommTechnologies,IncSDM660");
        midRangeChips.add("QualcommTechnologies,IncSDM665");
        midRangeChips.add("QualcommTechnologies,IncSDM670");
        midRangeChips.add("QualcommTechnologies,IncSDM675");
        midRangeChips.add("QualcommTechnologies,IncMSM8996");
        midRangeChips.add("QualcommTechnologies,IncMSM8996pro");
        midRangeChips.add("QualcommTechnologies,IncSM7125");
        midRangeChips.add("QualcommTechnologies,IncSM6150");
        midRangeChips.add("QualcommTechnologies,IncMSM8976SG");
        midRangeChips.add("HisiliconKirin810");
        midRangeChips.add("HisiliconKirin710");
        midRangeChips.add("HisiliconKirin950");
        midRangeChips.add("HisiliconKirin955");
        midRangeChips.add("HisiliconKirin965");
        midRangeChips.add("samsungexynos8890");
        midRangeChips.add("kirin810");
        midRangeChips.add("kirin710");
        midRangeChips.add("kirin950");
        midRangeChips.add("kirin955");
        midRangeChips.add("kirin965");
        // 联发科中高端机型
        midRangeChips.add("MT6833");
        midRangeChips.add("MT6771");
        midRangeChips.add("MT6768");
        midRangeChips.add("MT6762");
        midRangeChips.add("MT6763");
    }

    // 忽略大小写、空格和下划线后进行匹配
    private static boolean matchesChipName(String name, List<String> chipList) {
        // A null or empty name never matches, so an unknown chip is treated as neither tier.
        if (TextUtils.isEmpty(name)) return false;

        // For example, "Qualcomm Technologies, Inc SM8150_Plus" becomes
        // "qualcommtechnologies,incsm8150plus", which equals the normalized entry
        // "QualcommTechnologies,IncSM8150_Plus".
        name = name.toLowerCase()
                .replaceAll(" ", "")
                .replaceAll("_", "");

        for (String s : chipList) {
            // Entries are normalized again on every call, so a new entry can be written in any
            // case and with spaces or underscores.
            s = s.toLowerCase()
                    .replaceAll(" ", "")
                    .replaceAll("_", "");
            // The contains check also covers equality, and it lets longer names match shorter
            // entries: "HisiliconKirin9000E" normalizes to "hisiliconkirin9000e", which contains
            // "kirin9000".
            if (name.equals(s) || name.contains(s)) return true;
        }

        return false;
    }

    public static boolean isHighEndChip(String chip) {
        return matchesChipName(chip, highEndChips);
    }

    public static boolean isMidRangeChip(String chip) {
        return matchesChipName(chip, midRangeChips);
    }
}
