package com.pelvera.db.commons;

/**
 * Receiver that a statement may be given for the records it reads.
 */
public interface RecordListener {
}
