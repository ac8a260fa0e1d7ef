/*
 * Masks device addresses for logs: every hex digit but those of the last two octets becomes '*',
 * so "AA:BB:CC:DD:EE:FF" is logged as "**:**:**:**:EE:FF".
 */
package util

object Redactor {
    private val HEX_DIGIT = Regex("[0-9A-Fa-f]")

    @JvmStatic
    fun mask(address: String?): String {
        if (address == null || address.length <= 5) return address ?: "null"
        return address.dropLast(5).replace(HEX_DIGIT, "*") + address.takeLast(5)
    }
}
