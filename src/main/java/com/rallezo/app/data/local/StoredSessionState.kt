package com.rallezo.app.data.local

/**
 * Data class для сохранения состояния сессии
 */
public data class StoredSessionState(
  public val sessionToken: String = "",
  public val sessionId: Int = 0,
  public val serverId: Int = 0,
  public val startedAt: String = "",
)
