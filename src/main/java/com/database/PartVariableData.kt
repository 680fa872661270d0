package com.database

/**
 * The user's own data of one part (a row of table parts): listening time, last visit and the
 * player position.
 */
class PartVariableData(val id: Int, var lstnTime: Float, var lastVisit: Int, var playerPos: Long)
