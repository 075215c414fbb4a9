/*
 * Shared fixtures for the domain tests. shop() gives opening movements equal to each product's
 * quantity, so the book passes Validation.backup. The tests rely on its figures: oil at 4.50 with
 * 10 in stock, maize at 7.50 with 5, Tariro's credit limit of 50 and supplier "sup".
 */
package zw.co.zimbiz.core.domain

import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.Customer
import zw.co.zimbiz.core.model.LocalUser
import zw.co.zimbiz.core.model.Movement
import zw.co.zimbiz.core.model.Product
import zw.co.zimbiz.core.model.Supplier

/** A small trading book: an owner, two stocked products with their opening movements, a customer and a supplier. */
internal fun shop(): Book = Book(
    business = Business(name = "Rudo's shop", owner = "Rudo", rate = "27", suppliers = listOf(Supplier(id = "sup", name = "Wholesale Ltd"))),
    users = listOf(LocalUser(id = "owner", name = "Rudo", owner = true)),
    products = listOf(
        Product(id = "oil", name = "Cooking oil", cost = "3.20", price = "4.50", quantity = "10"),
        Product(id = "maize", name = "Maize meal", cost = "5.00", price = "7.50", quantity = "5"),
    ),
    customers = listOf(Customer(id = "tariro", name = "Tariro", creditLimit = "50")),
    movements = listOf(Movement(productId = "oil", delta = "10", reason = "Opening stock"), Movement(productId = "maize", delta = "5", reason = "Opening stock")),
)

/**
 * first throws NoSuchElementException when no product has the id.
 */
internal fun Book.product(id: String) = products.first { it.id == id }

/**
 * One day in milliseconds: 24 × 60 × 60 × 1000.
 */
internal const val DAY = 86_400_000L
