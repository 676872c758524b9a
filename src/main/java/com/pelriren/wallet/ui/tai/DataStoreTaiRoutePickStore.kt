/*
 * Keeps two optional string choices, a route and a market model, under separate keys of one
 * Preferences DataStore, and exposes each as a Flow of its current value. Both flows and both
 * setters apply TaiPickLaw.isDeclarable the same way, so collectors only ever see an accepted
 * label or null.
 */
package com.pelriren.wallet.ui.tai

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import java.io.IOException

/**
 * 台灣 AI 路線 + market 模型選擇的 DataStore 實作 —— 兩支 key 同一檔案、結構對稱。
 *
 * 讀出的值若無法通過 [TaiPickLaw.isDeclarable] 則視為 null。read corruption 現值為
 * `IOException → emptyPreferences`（read 端），寫端**不** catch（失敗上拋）。
 */
class DataStoreTaiRoutePickStore(
    private val store: DataStore<Preferences>,
) : TaiRoutePickStore {

    /**
     * Only IOException is replaced by empty preferences, which yields null; any other exception
     * still reaches the collector.
     */
    override val pick: Flow<String?> = store.data
        .catch { e ->
            if (e is IOException) emit(emptyPreferences()) else throw e
        }
        .map { prefs -> prefs[KEY_TAI_PREFERRED_ROUTE]?.takeIf { TaiPickLaw.isDeclarable(it) } }

    /**
     * Reads the same store.data as pick, so a write to either key makes both flows emit again.
     */
    override val marketModel: Flow<String?> = store.data
        .catch { e ->
            if (e is IOException) emit(emptyPreferences()) else throw e
        }
        .map { prefs -> prefs[KEY_TAI_PREFERRED_MARKET_MODEL]?.takeIf { TaiPickLaw.isDeclarable(it) } }

    override suspend fun set(label: String?) {
        // null = 清除本機偏好；無法宣告的字面值「不動作」（不寫、不拋）。
        if (label == null) {
            store.edit { prefs -> prefs.remove(KEY_TAI_PREFERRED_ROUTE) }
        } else if (TaiPickLaw.isDeclarable(label)) {
            store.edit { prefs -> prefs[KEY_TAI_PREFERRED_ROUTE] = label }
        }
    }

    override suspend fun setMarketModel(label: String?) {
        // 與 set 同規則：null 清除，無法宣告的字面值不寫、不拋。
        if (label == null) {
            store.edit { prefs -> prefs.remove(KEY_TAI_PREFERRED_MARKET_MODEL) }
        } else if (TaiPickLaw.isDeclarable(label)) {
            store.edit { prefs -> prefs[KEY_TAI_PREFERRED_MARKET_MODEL] = label }
        }
    }

    public companion object {
        /**
         * These names are the stored identifiers; renaming one leaves existing values unread under
         * the old name.
         */
        public val KEY_TAI_PREFERRED_ROUTE = stringPreferencesKey("taiPreferredRoute")
        public val KEY_TAI_PREFERRED_MARKET_MODEL = stringPreferencesKey("taiPreferredMarketModel")
    }
}
