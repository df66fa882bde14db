// Stand-in for the patch agent's hook that chooses which fetched patches may be applied.
package com.zoho.delta.agent;

import java.util.List;

public interface PatchInfoValidator {

    List<PatchInfo> getValidPatches(List<PatchInfo> patchInfo);
}
