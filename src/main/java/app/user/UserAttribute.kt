/*
 * Lists the known user attributes with their lowercase property keys.
 */
package app.user

enum class UserAttribute(val key: String) {
    Name("name"),
    Email("email"),
    Phone("phone"),
    Photo("photo"),
    Gender("gender"),
    Age("age"),

    Cheater("cheater"),
    Tester("tester")
}
