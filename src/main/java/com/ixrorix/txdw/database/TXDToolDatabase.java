package com.ixrorix.txdw.database;

import Q.t_2;

public abstract class TXDToolDatabase extends t_2
{
    /**
     * Abstract here; TXDToolDatabase_Impl supplies the HistoryItemDao instance.
     */
    public abstract HistoryItemDao historyDao();
}
