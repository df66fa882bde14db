// Does the host's part for a try of the module: starts AUService as the service framework does,
// offers a patch list to the validator as the patch agent does, and posts status codes to the listener.
// Usage: AUExample <patch file> [CODE or CODE=message]...

import com.calvodex.au.AUService;
import com.calvodex.au.AutoUpgradeMessageListener;
import com.calvodex.au.SDAutoUpgradeUtil;
import com.calvodex.au.SDPatchInfoValidatorImpl;
import com.adventnet.persistence.Row;
import com.zoho.delta.agent.DeltaAgentStatusCode;
import com.zoho.delta.agent.PatchInfo;
import com.zoho.delta.agent.PatchStatus;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class AUExample {

    public static void main(String[] args) throws Exception {
        AUService service = new AUService();
        service.create(null);
        service.start();

        // One patch a line: id,version,base version,type,download URL,checksum,status,mode,association time[,last updated time]
        List<PatchInfo> patches = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] field = line.split(",");
            PatchInfo patch = new PatchInfo();
            patch.setPatchID(Long.parseLong(field[0]));
            patch.setPatchVersion(field[1]);
            patch.setBaseVersion(field[2]);
            patch.setPatchType(field[3]);
            patch.setPatchDownloadLink(field[4]);
            patch.setCheckSum(field[5]);
            patch.setStatus(field[6]);
            patch.setMode(field[7]);
            patch.setAssociatedTime(LocalDateTime.parse(field[8]));
            if (field.length > 9) {
                patch.setLastUpdatedTime(LocalDateTime.parse(field[9]));
            }
            patches.add(patch);
        }
        for (PatchInfo patch : new SDPatchInfoValidatorImpl().getValidPatches(patches)) {
            System.out.println("Valid patch: " + patch.getPatchVersion() + " " + patch.getFileName() + " for " + patch.getProductName());
        }

        AutoUpgradeMessageListener listener = new AutoUpgradeMessageListener();
        for (int i = 1; i < args.length; i++) {
            String[] code = args[i].split("=", 2);
            listener.onMessage(new PatchStatus(DeltaAgentStatusCode.valueOf(code[0]).get(), code.length > 1 ? code[1] : null, null, null));
        }

        Row readyState = SDAutoUpgradeUtil.getInstance().getUpgradeHistoryDOWithReadyState().getRow("UpgradeHistory");
        if (readyState != null) {
            System.out.println("Upgrade " + readyState.getLong("UPGRADEID") + " to " + readyState.getLong("TO") + ": "
                    + SDAutoUpgradeUtil.getInstance().getStatusIdOrName(readyState.getLong("STATUSID")));
        }
    }
}
