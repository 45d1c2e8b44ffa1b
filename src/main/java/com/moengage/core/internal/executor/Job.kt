package com.moengage.core.internal.executor

/**
 * Work for [TaskHandler]. Blocking jobs run one at a time, in the order they are submitted.
 */
class Job(val tag: String, val isBlocking: Boolean, val runnable: Runnable)
