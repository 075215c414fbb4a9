/*
 * Checks that Validation.backup accepts the untouched sample book and rejects three altered
 * copies, each with its own message: a product quantity that no longer matches its movements, a
 * second owner, and an unknown schema number.
 */
package zw.co.zimbiz.core.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import zw.co.zimbiz.core.model.LocalUser

class BackupValidationTest {
    @Test
    fun refusesATamperedBook() {
        // The clean book must pass first, so each failure below comes from its one change.
        Validation.backup(shop())
        val book = shop()
        listOf(
            book.copy(products = book.products.map { if (it.id == "oil") it.copy(quantity = "12") else it }) to "Stock movement history does not match Cooking oil",
            book.copy(users = book.users + LocalUser(name = "Second", owner = true)) to "Backup must have one owner",
            book.copy(schema = 2) to "Unsupported backup schema",
        ).forEach { (tampered, message) ->
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { Validation.backup(tampered) }.message)
        }
    }
}
