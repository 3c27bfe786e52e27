/*
 * Plain holders with public fields and no logic beyond isStyleTypeGift. The pay and return-push
 * code reads and copies them. CardInfo extends the coin item, so code that takes a ChargeItem_3707
 * also takes a card.
 */
package com.tormelin.netprotocol;

import java.util.ArrayList;

/**
 * The app server's data types, read from its JSON answers (field names are the JSON keys).
 */
public class ProtocolData {

    /**
     * What a return-push dialog shows: a coin item or a card, the pay ways and the report data.
     */
    public static class TagChargeInfoDto {
        public String title;
        public String paySource;
        public boolean thirdNewStyle;
        public String thirdSensorsData;
        public ArrayList<ThirdPayInfo> payInfoList;
        public ChargeItem_3707 chargeItem;
        public CardInfo cardInfo;
    }

    /**
     * A pay way; code tells the ways apart and prices an item for the way.
     */
    public static class ThirdPayInfo {
        /**
         * ShopHelper copies this code onto an item to price it for the way, and prefers it over
         * the item's own code when paying.
         */
        public String code;
        public String payment_Channel;
    }

    /**
     * A coin item. title is the price title, itemId the product, code the pay way it is priced for.
     */
    public static class ChargeItem_3707 {
        /**
         * The one styleType value isStyleTypeGift checks for; any other value is not a gift.
         */
        public static final int STYLE_TYPE_GIFT = 1;

        public String title;
        public String itemId;
        public String code;
        public String tipStr;
        public int styleType;
        public StraightDown straightDown;
        /**
         * ShopHelper keeps this same object on re-priced copies, and the coin holder compares it
         * by identity to tell offers apart.
         */
        public ActiveData activeData;
        public String sensorsData;
        public String eleSensorsData;
        public String rechargeSensorsData;

        public boolean isStyleTypeGift() {
            return styleType == STYLE_TYPE_GIFT;
        }
    }

    /**
     * A card: a charge item with its original price and bonus.
     */
    public static class CardInfo extends ChargeItem_3707 {
        public String originalTitle;
        public float originalTitleFloat;
        public float price;
        public String extPercent;
        public int cardValidityType;
    }

    /**
     * A straight price cut: the original price and the cut.
     */
    public static class StraightDown {
        public float downOriginalPriceFloat;
        public float downTipFloat;
    }

    /**
     * The offer an item belongs to: its key and the seconds left until it ends.
     */
    public static class ActiveData {
        public String costKey;
        /**
         * The coin holder passes this value to its countdown as it is; an item without activeData
         * counts from 0.
         */
        public int actLeftTime;
    }

    /**
     * Protocol 3721: the offer held for a costKey.
     */
    public static class Response_3721 {
        /**
         * The answer BundleDataHelper asks for; it carries the same pay ways, item and card as
         * TagChargeInfoDto.
         */
        public ArrayList<ThirdPayInfo> payInfoList;
        public ChargeItem_3707 chargeItem;
        public CardInfo cardInfo;
    }

    /**
     * Protocol 1037: a browse task's reward. resultState 10000 is success; rewardType 1 unlocks the
     * comma-separated rewardChapterIds; errMsg is the message to show.
     */
    public static class Response_1037 {
        public int resultState;
        public String errMsg;
        public int rewardType;
        /**
         * Held as a single string; the ids have to be split on commas before use.
         */
        public String rewardChapterIds;
    }
}
