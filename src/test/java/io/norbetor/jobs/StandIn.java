package io.norbetor.jobs;

import io.norbetor.NorbetorClient;
import io.norbetor.stub.StubServer;

import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/** The stand-in API server, started once in-process for the job tests, its clock on a Thursday evening in Amman. */
final class StandIn {
    static final String KEY = "nvvo_" + "5e".repeat(24);
    static final StubServer SERVER;

    static {
        try {
            SERVER = StubServer.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        SERVER.setClock(Clock.fixed(ZonedDateTime.of(2026, 12, 17, 18, 0, 0, 0, ZoneId.of("Asia/Amman")).toInstant(),
                ZoneId.of("UTC")));
    }

    private StandIn() {}

    static NorbetorClient client() {
        return NorbetorClient.builder().apiKey(KEY).baseUrl(SERVER.baseUrl()).build();
    }

    /** Great-circle distance in km, as the stand-in measures it. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(a));
    }
}
