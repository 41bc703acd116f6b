/*
 * Enumerates three store kinds: Google, Huawei and Other.
 */
package account

enum class StoreType { Google, Huawei, Other }
