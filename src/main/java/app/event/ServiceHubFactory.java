package app.event;

import java.util.concurrent.Executor;

import app.scheduler.TransactionManager;
import lazy.Lazy;
import cache.Cache;
import ledger.Ledger;
import data.Repository;
import inject.Provider;

/**
 * Each get() call builds a new ServiceHub, resolving its dependencies at call time rather than
 * when the factory is constructed.
 */
public final class ServiceHubFactory implements Provider {
   public final Lazy executorSupplier;
   public final Lazy repositorySupplier;
   public final Marker transactionsProvider;
   public final Lazy cacheSupplier;
   public final Lazy ledgerSupplier;

   public ServiceHubFactory(
         Lazy executorSupplier,
         Lazy repositorySupplier,
         Marker transactionsProvider,
         Lazy cacheSupplier,
         Lazy ledgerSupplier
   ) {
      this.executorSupplier     = executorSupplier;
      this.repositorySupplier   = repositorySupplier;
      this.transactionsProvider = transactionsProvider;
      this.cacheSupplier        = cacheSupplier;
      this.ledgerSupplier       = ledgerSupplier;
   }

   @Override
   public Object get() {
      // Dependencies resolve in constructor order. A supplier yielding the wrong type fails here
      // with ClassCastException.
      Executor executor              = (Executor) executorSupplier.get();
      Repository repository          = (Repository) repositorySupplier.get();
      // Transactions come from a Marker, while the other dependencies come from Lazy.
      TransactionManager transactions = (TransactionManager) transactionsProvider.get();
      Cache cache                    = (Cache) cacheSupplier.get();
      Ledger ledger                  = (Ledger) ledgerSupplier.get();

      return new ServiceHub(executor, repository, transactions, cache, ledger);
   }
}
