/*
 * Builds ordered lists of request codes to poll as fresh PidEntry objects taken from ObdPid. There
 * are three lists: fast-changing engine data, slower status values, and support and capability
 * queries. Each call creates a new list with new entries, so setting active in one list never
 * affects another. Entries keep the insertion order shown.
 */
package com.torvivio.lib.obd2.engine;

import static com.torvivio.lib.obd2.engine.ObdPid.*;

import java.util.ArrayList;

public final class PidList extends ArrayList<PidList.PidEntry> {

    public static PidList dataPids() {
        PidList ary = new PidList();

        ary.add(new PidEntry(RPM.code));
        ary.add(new PidEntry(VSS.code));
        ary.add(new PidEntry(MAF.code));
        ary.add(new PidEntry(MAP.code));
        ary.add(new PidEntry(CER.code));
        ary.add(new PidEntry(IAT.code));
        ary.add(new PidEntry(LOAD_PCT.code));

        // When ScanOptions.repeatFastPids is set, RPM and VSS are added a second time as separate
        // entries, which makes the list 21 entries instead of 19.
        if( ScanOptions.repeatFastPids ) {
            ary.add(new PidEntry(RPM.code));
            ary.add(new PidEntry(VSS.code));
        }

        ary.add(new PidEntry(LOAD_ABS.code));
        ary.add(new PidEntry(FSS.code));
        ary.add(new PidEntry(ACCEL_D.code));
        ary.add(new PidEntry(SFT_B1.code));
        ary.add(new PidEntry(TP.code));
        ary.add(new PidEntry(TP_REL.code));

        ary.add(new PidEntry(O2S1_WR_LAMBDA.code));
        ary.add(new PidEntry(O2S1_B1.code));
        ary.add(new PidEntry(O2S2_B1.code));

        ary.add(new PidEntry(FP.code));
        ary.add(new PidEntry(FRP_D.code));
        ary.add(new PidEntry(TA.code));

        return ary;
    }

    public static PidList statusPids() {
        PidList ary = new PidList();

        ary.add(new PidEntry(MS.code));
        ary.add(new PidEntry(ECT.code));
        ary.add(new PidEntry(BARO.code));
        ary.add(new PidEntry(CMV.code));

        ary.add(new PidEntry(AAT.code));
        ary.add(new PidEntry(FLI.code));
        ary.add(new PidEntry(RUNTIME.code));
        ary.add(new PidEntry(DIST.code));
        ary.add(new PidEntry(DIST_MIL.code));
        ary.add(new PidEntry(LFT_B1.code));

        ary.add(new PidEntry(EOT.code));

        return ary;
    }

    public static PidList supportedPids() {
        PidList ary = new PidList();

        ary.add(new PidEntry(SUPPORT_PID_00.code));
        ary.add(new PidEntry(SUPPORT_PID_20.code));
        ary.add(new PidEntry(SUPPORT_PID_40.code));

        ary.add(new PidEntry(OBD_STD.code));
        ary.add(new PidEntry(O2S_PRESENT.code));
        ary.add(new PidEntry(FUEL_TYPE.code));

        return ary;
    }

    /**
     * Pairs one request code with an active flag that starts false; code cannot change after
     * construction.
     */
    public static final class PidEntry {
        public final String code;
        public boolean active;

        /**
         * Protected, so only code in this package or in subclasses can create entries.
         */
        protected PidEntry(String code) {
            this.code = code;
        }
    }
}
