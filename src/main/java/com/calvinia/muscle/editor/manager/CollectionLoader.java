/*
 * Reads saved string lists, one per collection kind, from the key-value store named "collection".
 * Each list is stored as a JSON array under its key.
 */
package com.calvinia.muscle.editor.manager;

import android.text.TextUtils;

import com.calvinia.muscle.editor.prefs.MmkvPrefs;

import com.prilaren.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class CollectionLoader {

    public enum CollectionType {

        /* 滤镜集合 */
        FILTER,
        /* 特效集合 */
        EFFECT,

        /* 腹肌线条集合 */
        ABS,
        /* 锁骨线集合 */
        CLAVICLE,
        /* 乳沟线条集合 */
        CLEAVAGE,
        /* 纹身集合 */
        TATTOO,

        /* 背景集合 */
        BACKGROUND,

        /* 相机滤镜集合 */
        CAM_FILTER,
        /* 相机风格集合 */
        CAM_STYLE,

    }

    public static List<String> getCollection(CollectionType collectionType) {
        // The key is the enum constant's name(), so renaming a constant loses access to data
        // stored under the old name.
        return getCollectionByName(collectionType.name());
    }

    public static List<String> getCollectionByName(String collectionType) {
        MmkvPrefs kvStore = new MmkvPrefs("collection");
        String json = kvStore.getString(collectionType, null);
        // A missing or empty entry gives a new empty list rather than null.
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        return JsonUtil.parseArray(json, String.class);
    }

}
