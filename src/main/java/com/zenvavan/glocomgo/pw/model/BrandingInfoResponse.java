/*
 * Holds branding data: a list of per-platform color entries and a soft-brand block of company
 * details and page fields. Only the soft-brand block has a getter; the colors are visible only
 * through toString.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BrandingInfoResponse {
    @SerializedName("colors")
    private List<ColorInfo> colors = new ArrayList<>();
    @SerializedName("softbrand")
    private SoftBrand softBrand;

    public SoftBrand getSoftBrand()
    {
        return softBrand;
    }

    @Override
    public String toString() {
        return "BrandingInfoResponse{" +
                "colors=" + colors +
                ", softBrand=" + softBrand +
                '}';
    }

    /**
     * Holds one color entry: a code and label for one platform. It has no getters, so its values
     * show only in toString.
     */
    public static class ColorInfo {
        @SerializedName("ccode")
        private String colorCode;
        @SerializedName("label")
        private String label;
        @SerializedName("platform")
        private String platform;

        @Override
        public String toString() {
            return "ColorInfo{" +
                    "platform='" + platform + '\'' +
                    ", label='" + label + '\'' +
                    ", colorCode='" + colorCode + '\'' +
                    '}';
        }
    }

    public static class SoftBrand {
        /**
         * Every string here except logo defaults to "", so a getter returns empty text rather than
         * null when the key is absent. logo has no default and can be null.
         */
        @SerializedName("changelog_link")
        private String changelogLink = "";
        @SerializedName("company_name")
        private String companyName = "";
        @SerializedName("company_page")
        private String companyPage = "";
        @SerializedName("created_at")
        private String createdAt = "";
        @SerializedName("help_page")
        private String helpPage = "";
        @SerializedName("logo")
        private String logo;
        @SerializedName("platform")
        private String platform = "";
        @SerializedName("product_page")
        private String productPage = "";
        @SerializedName("updated_at")
        private String updatedAt = "";

        public String getChangelogLink() {
            return changelogLink;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getCompanyPage() {
            return companyPage;
        }

        public String getHelpPage() {
            return helpPage;
        }

        public String getLogo() {
            return logo;
        }

        public String getProductPage() {
            return productPage;
        }

        @Override
        public String toString() {
            return "SoftBrand{" +
                    "platform='" + platform + '\'' +
                    ", companyName='" + companyName + '\'' +
                    ", helpPage='" + helpPage + '\'' +
                    ", productPage='" + productPage + '\'' +
                    ", changeLogLink='" + changelogLink + '\'' +
                    ", createdAt='" + createdAt + '\'' +
                    ", updatedAt='" + updatedAt + '\'' +
                    '}';
        }
    }
}
