// Game settings and the sizes of the level data
public final class Config {
    // cumulative entry counts of /TIME_SHOW.dat: total, end of stage 1, end of stage 2
    public static short[] timetableCounts = {246, 74, 143};
    // entries of /Move4.dat, /Move5.dat and /Move6.dat, one per timetable entry of the stage
    public static short[] moveCounts = {74, 69, 103};
    // key 1 toggles it: a killing hit then leaves 1 hp
    public static boolean godMode = false;
}
