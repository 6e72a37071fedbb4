// Working replacement for the bank mod's Bank: one user's balance of one item (or of money). What
// open orders hold is locked and can't be spent or moved until it is released.
package net.kroia.banksystem.banking.bank;

public class Bank {
    public enum Status { SUCCESS, FAILED_NOT_ENOUGH_FUNDS, FAILED_OVERFLOW, FAILED_NEGATIVE_VALUE }

    private long balance;
    private long lockedBalance;

    public Bank(long balance) {
        this.balance = balance;
    }

    public long getBalance() {
        return balance;
    }

    public long getLockedBalance() {
        return lockedBalance;
    }

    public long getTotalBalance() {
        return balance + lockedBalance;
    }

    public void deposit(long amount) {
        balance += amount;
    }

    public Status transfer(long amount, Bank to) {
        if (amount < 0) return Status.FAILED_NEGATIVE_VALUE;
        if (amount > balance) return Status.FAILED_NOT_ENOUGH_FUNDS;
        if (to.balance > Long.MAX_VALUE - amount) return Status.FAILED_OVERFLOW;
        balance -= amount;
        to.balance += amount;
        return Status.SUCCESS;
    }

    /** Moves amount from the free balance to the locked one; false where the free balance is short. */
    public boolean lock(long amount) {
        if (amount < 0 || amount > balance) return false;
        balance -= amount;
        lockedBalance += amount;
        return true;
    }

    /** Moves amount from the locked balance back to the free one. */
    public void unlock(long amount) {
        amount = Math.min(amount, lockedBalance);
        lockedBalance -= amount;
        balance += amount;
    }
}
