package com.moengage.plugin.base.internal

import com.moengage.core.internal.model.InstanceMeta
import org.json.JSONObject

/**
 * Reads the instance a plugin payload names: {"accountMeta":{"appId":"<id>"}}.
 */
fun instanceMetaFromJson(json: JSONObject) = InstanceMeta(json.getJSONObject("accountMeta").getString("appId"))
