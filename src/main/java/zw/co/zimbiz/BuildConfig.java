package zw.co.zimbiz;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "zw.co.zimbiz.direct";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "direct";

  public static final int VERSION_CODE = 9;

  public static final String VERSION_NAME = "0.9.0-direct";

  public static final String LICENCE_PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCYL7QUAEIzlOBSIBPsJxQ2dfbV384enioP97SBKxX7Rd3HCT98XCAHnnI3PUELljHm0y/DbYX2VaI98uAJBlZdS9qZr44/hHcZa7I0iQNjCwvi7Yh1nqxE7K6geaWPDMgA9y4xwUHrVvN0Kpmqm1uRQTJsa+HVjXHD7GV6CRyOwQeypmJs/ta6C75Pi+hLAaTP1879glU+F9SpfRjLd+Pq7cvxQoVfbGIO4ZfzQzzyl1IElboSsbRHXfPceXs3i0N4Besmb4wwK3rKFOefPhcM+dv7Xp3igXnS2VU4aiXddtofXb+tkpHHlK+ZMWr0Cd1XR7kO5/bPXbJNACrDHCPlSiplHcLlR8dOBY9d2asP9tr3ESN32ZIZa3pGnSfeW4ORqvtYlMDKcyq2cLRPglsImarzEKak2v04KWQn3K5uFFTXTiDYYfjlrST7M4l3iDOO2Whgj6luhURDdTRdFIpJ3B55djN85/F5J7krAdLH6IwU92LtIQCbhwStGHdnC8DuigiY1DxuPVA/BIBQiARXRO=";

  public static final String LICENCE_SERVER = "https://activation-server.example";
}
