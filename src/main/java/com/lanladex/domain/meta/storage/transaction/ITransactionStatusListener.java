package com.lanladex.domain.meta.storage.transaction;

/**
 * Listener registered with the transaction queue (MetaExecutor).
 */
public interface ITransactionStatusListener {
}
