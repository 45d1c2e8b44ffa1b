/*
 * Creates one module-wide logger lazily, on first use, tagged with MODULE_TAG.
 */
package com.moengage.plugin.base.geofence.internal

import com.moengage.core.internal.logger.Logger
import com.moengage.plugin.base.internal.logger.getLogger

internal val logger: Logger by lazy { getLogger(MODULE_TAG, "") }
