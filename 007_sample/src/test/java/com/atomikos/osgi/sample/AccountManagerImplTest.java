/*
 * Tests AccountManagerImpl against an in-memory H2 database rebuilt before every test. The table
 * comes from the accounts.sql script and holds two accounts: PIN 1 for Ann with 100 and PIN 2 for
 * Bob with 50.
 */
package com.atomikos.osgi.sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AccountManagerImplTest {

    AccountManager accounts;

    @BeforeEach
    void createAccounts() throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this set-up connection
        // closes, so the manager's own connections see the rows.
        ds.setURL("jdbc:h2:mem:accounts;DB_CLOSE_DELAY=-1");
        try (Connection c = ds.getConnection()) {
            // The named database outlives each test, so the table is dropped before the script
            // recreates it.
            c.createStatement().execute("DROP TABLE IF EXISTS Accounts");
            c.createStatement().execute("RUNSCRIPT FROM 'classpath:/accounts.sql'");
            PreparedStatement insert = c.prepareStatement("INSERT INTO Accounts VALUES (?, ?, ?)");
            for (int pin = 1; pin <= 2; pin++) {
                insert.setInt(1, pin);
                insert.setString(2, pin == 1 ? "Ann" : "Bob");
                // Balance 150 − 50 × pin gives 100 for PIN 1 and 50 for PIN 2.
                insert.setInt(3, 150 - 50 * pin);
                insert.executeUpdate();
            }
        }
        accounts = new AccountManagerImpl(ds);
    }

    @Test
    void withdrawLowersOnlyThatBalance() throws Exception {
        assertEquals("Ann", accounts.getOwner(1));
        assertEquals(100, accounts.getBalance(1));
        accounts.withdraw(1, 30);
        // 100 − 30 = 70 for PIN 1, while PIN 2 keeps its 50.
        assertEquals(70, accounts.getBalance(1));
        assertEquals(50, accounts.getBalance(2));
    }

    @Test
    void unknownPinThrowsNamingIt() throws Exception {
        assertEquals("No account with PIN 9", assertThrows(Exception.class, () -> accounts.getOwner(9)).getMessage());
        assertEquals("No account with PIN 9", assertThrows(Exception.class, () -> accounts.withdraw(9, 1)).getMessage());
        // The failed withdrawal for PIN 9 left the other account untouched.
        assertEquals(100, accounts.getBalance(1));
    }
}
