/*
 * Builds a core Logger whose log tag is tag followed by subTag.
 */
package com.moengage.plugin.base.internal.logger

import com.moengage.core.internal.logger.Logger

fun getLogger(tag: String, subTag: String) = Logger(tag, subTag)
