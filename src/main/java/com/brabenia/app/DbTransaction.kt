/*
 * Immutable value for one transaction of a customer: type, Long amount, balanceAfter, note, time
 * text and syncStatus.
 */
package com.brabenia.app

data class DbTransaction(
    val transactionUuid: String,
    val customerId: String,
    val type: String,
    val amount: Long,
    val balanceAfter: Long,
    val note: String,
    val time: String,
    val syncStatus: String
)
