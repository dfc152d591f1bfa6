package app.coroutine;

import kotlinx.coroutines.internal.z_2;

public abstract class Symbols {
    public static final z_2 NULL_TOKEN = new z_2("NULL");
    public static final z_2 UNINITIALIZED_TOKEN = new z_2("UNINITIALIZED");
    public static final z_2 DONE_TOKEN= new z_2("DONE");
}
