/*
 * Builds the package-name lists used for recommendations: a fixed social list and a fixed game
 * list, each followed by extra candidates from AnalyticsDataStore that are not already in it.
 * getRecommendLists wraps both as sets under keys 1 (social) and 2 (game) in a static cache filled
 * on the first call. The order of the list getters matters, since RecommendLoadTask keeps it when
 * building the screen.
 */
package com.qihoo.safe.clonemaster.recommend;

import com.qihoo.safe.clonemaster.analytics.AnalyticsDataStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecommendAppLists {

    /**
     * Fixed social packages, placed ahead of any candidates in getSocialRecommendations.
     */
    private static List<String> socialPackages = Arrays.asList(
            "com.whatsapp",
            "com.facebook.orca",
            "com.facebook.katana",
            "com.viber.voip",
            "jp.naver.line.android",
            "com.tencent.mm",
            "org.telegram.messenger",
            "com.tinder",
            "com.badoo.mobile",
            "fr.im",
            "jp.co.matchingagent.cocotsure",
            "com.whoshere.whoshere",
            "lt.ito.eskimi",
            "com.u2opia.woo",
            "com.trulymadly.android.app",
            "com.instagram.android",
            "com.google.android.apps.fireball",
            "com.google.android.apps.tachyon",
            "com.azarlive.android",
            "com.kakao.talk",
            "com.beetalk",
            "com.facebook.lite",
            "com.facebook.mlite",
            "com.imo.android.imoim",
            "com.skype.raider",
            "com.zing.zalo",
            "com.bbm",
            "com.wWhatsUpMessenger_4083770",
            "com.icq.mobile.client",
            "com.sgiggle.production",
            "com.vkontakte.android",
            "com.grindrapp.android",
            "com.twitter.android",
            "com.linkedin.android",
            "com.snapchat.android",
            "com.bitstrips.imoji",
            "com.zhiliaoapp.musically");

    /**
     * Fixed game packages, placed ahead of any candidates in getGameRecommendations.
     */
    private static List<String> gamePackages = Arrays.asList(
            "com.nianticlabs.pokemongo",
            "com.supercell.clashofclans",
            "com.supercell.clashroyale",
            "com.netease.onmyoji.na",
            "com.madhead.tos.zh",
            "com.tencent.tgp.wzry",
            "jp.co.mixi.monsterstrikeTW",
            "com.netmarble.sknightsgb",
            "com.linecorp.LGGRTW",
            "tw.sonet.wcp",
            "jp.colopl.wcat",
            "com.nintendo.zara",
            "com.cmplay.tiles2",
            "com.kiloo.subwaysurf",
            "com.robtopx.geometrydashworld",
            "com.igg.android.lordsmobile",
            "com.epicwaronline.ms",
            "com.nkm.kp.hh",
            "com.droidhang.ad",
            "com.rovio.battlebay",
            "com.gamecircus.tycoon",
            "com.gamehivecorp.taptitans",
            "com.gamehivecorp.taptitans2",
            "com.imangi.templerun2",
            "com.king.candycrushsaga",
            "com.machinezone.gow");

    /**
     * Filled once and then returned as is; later changes to the candidates do not reach it.
     */
    private static Map<Integer, Set<String>> recommendCache = new HashMap<>();

    public static Map<Integer, Set<String>> getRecommendLists() {
        // The cache counts as filled once it is non-empty, so the candidate data seen by the first
        // caller is what all later callers get.
        if (recommendCache.isEmpty()) {
            recommendCache.put(1, new HashSet<>(getSocialRecommendations()));
            recommendCache.put(2, new HashSet<>(getGameRecommendations()));
        }
        return recommendCache;
    }

    public static List<String> getGameRecommendations() {
        // Fixed entries come first, then each candidate not already present, in candidate order:
        // fixed [a, b] with candidates [b, c, c] gives [a, b, c]. The capacity covers the case
        // where nothing overlaps.
        List<String> candidates = AnalyticsDataStore.INSTANCE.getGameCandidates();
        List<String> result = new ArrayList<>(candidates.size() + gamePackages.size());
        result.addAll(gamePackages);
        for (String it : candidates) {
            // contains scans the whole result, so each candidate costs one pass over it.
            // Duplicates among the candidates themselves are dropped too.
            if (!result.contains(it)) {
                result.add(it);
            }
        }
        return result;
    }

    /**
     * Same merge as getGameRecommendations, over the social lists.
     */
    public static List<String> getSocialRecommendations() {
        List<String> candidates = AnalyticsDataStore.INSTANCE.getSocialCandidates();
        List<String> result = new ArrayList<>(candidates.size() + socialPackages.size());
        result.addAll(socialPackages);
        for (String it : candidates) {
            if (!result.contains(it)) {
                result.add(it);
            }
        }
        return result;
    }

}
