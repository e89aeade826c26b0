package ir.garvalix.reader;

public final class MushafSpread {
    private MushafSpread() {
    }

    public static int right(int page) {
        int clamped = Math.max(1, Math.min(604, page));
        // Right-hand pages are odd and clamped to 1-604. Both 4 and 3 give 3, 0 gives 1, and 700
        // gives 603.
        return ((clamped - 1) / 2) * 2 + 1;
    }

    public static int left(int page) {
        return right(page) + 1;
    }

    /** Right page of the neighbouring spread; zero means there is no such spread. */
    public static int adjacent(int page, int direction) {
        int target = right(page) + (direction > 0 ? 2 : -2);
        // From page 604, 603 + 2 = 605 falls outside the range, so the result is 0.
        return target >= 1 && target <= 604 ? target : 0;
    }
}
