package app;

public class FilterRegistry {

    // express banner size in dp
    public static int width = 320;
    /**
     * Public and non-final, so any code can change it for all later readers.
     */
    public static int height = 50;
}
