/*
 * Sorts the device into a performance level from its hardware name. The name from DeviceInfo has
 * its spaces stripped and is cached. detectLevel lower-cases it and compares it with a built-in
 * high list and then a medium list, setting level to 3 on a high match and to 1 otherwise. The
 * level starts at -1 and is worked out on the first level check, then reused. The static block
 * reads ConfigManager.configDir, which makes ConfigManager's static fields initialise first.
 */
package com.calvinia.muscle.editor.manager;

import android.os.Build;

import com.calvinia.muscle.editor.bean.CPUModelConfig;
import com.calvinia.muscle.editor.util.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CpuLevelChecker {
    private static int level = -1;
    private static String cpuModel;

    static {
        // 加载 ConfigManager 类
        File configDir = ConfigManager.configDir;
    }

    /**
     * 获取处理器型号
     */
    public static String getCpuModel() {
        // Cached after the first non-null result; a null hardware name is tried again on the next
        // call. Runs of spaces are removed, so "Qualcomm Technologies, Inc SM8250" becomes
        // "QualcommTechnologies,IncSM8250", the form used in the lists below.
        if (cpuModel == null) {
            cpuModel = DeviceInfo.getHardware();
            if (cpuModel != null) {
                cpuModel = cpuModel.replaceAll(" +", "");     // 去掉空格
            }
        }
        return cpuModel;
    }

    private static CPUModelConfig loadCpuModelConfig() {
        // Always null, so detectLevel falls back to the hard-coded lists.
        return null;
    }

    public static boolean isPbam00Device() {
        String mediumModels = "PBAM00";
        List<String> mediumModelList = new ArrayList<>(1);
        // Splitting on newlines lets more models be added one per line; with the single entry the
        // list holds just "PBAM00", which is matched exactly against Build.MODEL.
        mediumModelList.addAll(Arrays.asList(mediumModels.split("\n")));

        String model = Build.MODEL;
        return model != null && mediumModelList.contains(model);
    }

    private static List<String> getHighList() {
        String models = "HisiliconKirin9000E\n" +
                "HisiliconKirin9000\n" +
                "HisiliconKirin990E\n" +
                "HisiliconKirin990\n" +
                "HisiliconKirin985\n" +
                "HisiliconKirin980\n" +
                "HisiliconKirin970\n" +
                "HisiliconKirin810\n" +
                "HisiliconKirin820\n" +
                "kirin990E\n" +
                "kirin990\n" +
                "kirin985\n" +
                "kirin980\n" +
                "kirin970\n" +
                "kirin9000\n" +
                "kirin9000E\n" +
                "kirin820\n" +
                "kirin810\n" +
                "qcom\n" +
                "VenusbasedonQualcommTechnologies,IncSM8350\n" +
                "QualcommTechnologies,IncSM8350\n" +
                "QualcommTechnologies,IncKONA\n" +
                "QualcommTechnologies,IncSM8250\n" +
                "QualcommTechnologies,IncSM8250_Plus\n" +
                "QualcommTechnologies,IncSM8250AB\n" +
                "QualcommTechnologies,IncSM8250AC\n" +
                "QualcommTechnologies,IncSM8150_Plus\n" +
                "QualcommTechnologies,IncSM8150\n" +
                "QualcommTechnologies,IncSM8150P\n" +
                "QualcommTechnologies,IncSDM845\n" +
                "QualcommTechnologies,IncSDM730GAIE\n" +
                "QualcommTechnologies,IncSDM730\n" +
                "QualcommTechnologies,IncSDM768GAIE\n" +
                "QualcommTechnologies,IncSDM765\n" +
                "QualcommTechnologies,IncSDM765GATE\n" +
                "QualcommTechnologies,IncMSM8998\n" +
                "samsungexynos2100\n" +
                "SAMSUNGExynos9820\n" +
                "SAMSUNGExynos9810\n" +
                "SAMSUNGExynos990\n" +
                "SAMSUNGExynos9825\n" +
                "SAMSUNGExynos9820\n" +
                "SAMSUNGExynos980\n" +
                "SAMSUNGExynos1080\n" +
                "MT6893\n" +
                "MT6891Z\n" +
                "MT6889Z/CZA\n" +
                "MT6877";
        List<String> list = new ArrayList<>(50);
        // Entries are compared by substring and without regard to case in detectLevel, so each one
        // only has to match the space-stripped hardware name.
        list.addAll(Arrays.asList(models.split("\n")));
        return list;
    }

    private static List<String> getMediumList() {
        String mediumModels = "QualcommTechnologies,IncSDM636\n" +
                "QualcommTechnologies,IncSDM660\n" +
                "QualcommTechnologies,IncSDM665\n" +
                "QualcommTechnologies,IncSDM670\n" +
                "QualcommTechnologies,IncSDM675\n" +
                "QualcommTechnologies,IncMSM8996\n" +
                "QualcommTechnologies,IncMSM8996pro\n" +
                "QualcommTechnologies,IncSM7125\n" +
                "QualcommTechnologies,IncSM6150\n" +
                "QualcommTechnologies,IncMSM8976SG\n" +
                "QualcommTechnologies,IncSM7150\n" +
                "HisiliconKirin710\n" +
                "HisiliconKirin960\n" +
                "HisiliconKirin950\n" +
                "HisiliconKirin955\n" +
                "HisiliconKirin965\n" +
                "samsungexynos8890\n" +
                "SAMSUNGExynos8895\n" +
                "samsungexynos890\n" +
                "MT6885\n" +
                "MT6875\n" +
                "MT6873\n" +
                "MT6853\n" +
                "MTK6785\n" +
                "MT6771\n" +
                "MT6768\n" +
                "MT6762\n" +
                "MT6763\n" +
                "MT6785V/CC";
        List<String> list = new ArrayList<>(36);
        list.addAll(Arrays.asList(mediumModels.split("\n")));
        return list;
    }

    public static boolean isHighLevel() {
        // 延迟加载
        if (level == -1) {
            // Detection runs once, on the first check that still finds level at -1; later checks
            // reuse the stored value.
            detectLevel();
        }
        return level == 3;
    }

    public static boolean isMediumLevel() {
        // 延迟加载
        if (level == -1) {
            detectLevel();
        }
        return level == 1;
    }

    public static boolean isLowLevel() {
        // 延迟加载
        if (level == -1) {
            detectLevel();
        }
        return level == 2;
    }

    private synchronized static void detectLevel() {
        String model = getCpuModel();
        if (model == null) {
            // 未能获取cpu model，默认设置级别中级
            level = 1;
            return;
        }

        // 查找配置中此机型型号的配置信息
        CPUModelConfig config = loadCpuModelConfig();
        if (config == null) {
            config = new CPUModelConfig();
        }
        // Each list is kept if the config supplied one; otherwise the built-in list is used.
        config.highList = config.highList != null ? config.highList : getHighList();
        config.mediumList = config.mediumList != null ? config.mediumList : getMediumList();

        // Both sides are lower-cased so the match ignores case; the high list is searched first,
        // so a name found in both lists counts as high.
        model = model.toLowerCase();

        for (String expString : config.highList) {
            expString = expString.toLowerCase();
            // A match in either direction counts, so the name "kirin990" is found inside the entry
            // "hisiliconkirin990e" and gives level 3, and any name containing "qcom" matches that
            // entry.
            if (expString.contains(model) ||
                    model.contains(expString)) {
                level = 3;
                return;
            }
        }
        for (String expString : config.mediumList) {
            expString = expString.toLowerCase();
            if (expString.contains(model) ||
                    model.contains(expString)) {
                level = 1;
                return;
            }
        }
        // Names found in neither list get level 1, the same value as a medium match.
        level = 1;
    }

    public static boolean isSpecialDevice() {
        // A null model is replaced by an empty string because switching on a null String throws
        // NullPointerException.
        String deviceModel = DeviceInfo.getDeviceModel();
        if (deviceModel == null) {
            deviceModel = "";
        }
        switch (deviceModel) {
            case "SM-A7070":
                return true;

            default:
                return false;
        }
    }
}
