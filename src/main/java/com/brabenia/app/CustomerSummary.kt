/*
 * Immutable value holding three Long totals: udhaar, jama and current balance.
 */
package com.brabenia.app

data class CustomerSummary(
    val totalUdhaar: Long,
    val totalJama: Long,
    val currentBalance: Long
)
