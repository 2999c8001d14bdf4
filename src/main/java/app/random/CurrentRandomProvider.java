/*
 * Returns the calling thread's ThreadLocalRandom on each getImpl call and never caches it.
 */
package app.random;

import app.checks.Preconditions;
import app.rng.WrappedRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class CurrentRandomProvider extends WrappedRandom {
    @Override
    public final Random getImpl() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Preconditions.checkNotNullExpression(random, "current()");
        return random;
    }
}
