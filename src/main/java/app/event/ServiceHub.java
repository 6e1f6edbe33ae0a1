package app.event;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import app.scheduler.TransactionManager;
import cache.Cache;
import ledger.Ledger;
import store.Store;
import data.Repository;

/**
 * Holds the shared services handed to event code. All fields are final and stored exactly as
 * passed, with no null checks.
 */
public final class ServiceHub implements Service {
   /**
    * Records go to the logger named after Store, so Store's logging configuration governs them.
    */
   public static final Logger LOG = Logger.getLogger(Store.class.getName());

   public final Executor executor;
   public final Repository repository;
   public final TransactionManager transactions;
   public final Cache cache;
   public final Ledger ledger;

   public ServiceHub(
         Executor executor,
         Repository repository,
         TransactionManager transactions,
         Cache cache,
         Ledger ledger
   ) {
      this.executor     = executor;
      this.repository   = repository;
      this.transactions = transactions;
      this.cache        = cache;
      this.ledger       = ledger;
   }
}
