/*
 * Jackson-mapped banner settings: a version code range, a country list and banners. Each banner
 * has jump targets, a type and one or more images with display and fade timings.
 */
package com.calvinia.muscle.editor.bean;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class BannerConfig {

    public int minVersionCode;

    public int maxVersionCode;

    public List<BannerBean> bannerBeans;
    public List<String> countries;

    public static class BannerBean {

        public static final int BANNER_NORMAL = 0; // 普通的运营 Banner
        public static final int BANNER_PRO = 1;    // 只有 PRO 用户才显示的 Banner
        public static final int BANNER_CAMERA = 2; // 相机相关的 Banner
        public static final int BANNER_RELIGHT_STRATEGY = 3; // 照片编辑中打亮工具

        public String name;
        /**
         * 跳转目标菜单
         */
        public int menuId;
        /**
         * 跳转目标tab
         */
        public int panelMenuId;

        /**
         * Banner 类型
         */
        public int bannerType = BANNER_NORMAL;

        /**
         * 跳转类型
         */
        public MediaType mediaType;

        /**
         * 同一个 Banner 可有多张图片
         */
        public List<BannerImage> images = new ArrayList<>(2);

        /**
         * JsonIgnore keeps these helper methods out of the JSON mapping.
         */
        @JsonIgnore
        public BannerImage getBannerImage(int index) {
            // An index out of range returns null instead of throwing.
            if (index >= 0 && index < images.size()) {
                return images.get(index);
            } else {
                return null;
            }
        }

        @JsonIgnore
        public List<String> getImagesName() {
            // Two entries per image, short then long; a missing long image adds a null entry.
            List<String> list = new ArrayList<>(images.size() * 2);
            for (BannerImage image : images) {
                list.add(image.image);
                list.add(image.imageLong);
            }
            return list;
        }
    }

    public static class BannerImage {
        /**
         * 短图
         */
        public String image;
        /**
         * 长图，可空
         */
        public String imageLong;
        /**
         * 延时用来控制轮播图片的播放时长，显示多长时间后切换到下一张图片
         */
        public long delay;
        /**
         * 淡入淡出的过渡动画播放时长
         */
        public long fadeDuration;

    }

    @JsonIgnore
    public boolean isContainCountry(String country) {
        // Returns false when countries is null or country is empty; matching ignores case, so "cn"
        // matches "CN".
        if (countries != null && !TextUtils.isEmpty(country)) {
            for (String country_s: countries) {
                if (country.equalsIgnoreCase(country_s)) {
                    return true;
                }
            }
        }
        return false;
    }
}
