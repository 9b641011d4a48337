/*
 * Immutable value carrying one customer's fields: shop id, contact and identity details, Long
 * balance and limits, an Int isBlocked and syncStatus.
 */
package com.brabenia.app

data class DbCustomer(
    val id: String,
    val shopId: String,
    val name: String,
    val mobile: String,
    val rfid: String,
    val fingerprintId: String,
    val identityNo: String,
    val photoPath: String,
    val balance: Long,
    val dailyLimit: Long,
    val monthlyLimit: Long,
    val isBlocked: Int,
    val syncStatus: String
)
