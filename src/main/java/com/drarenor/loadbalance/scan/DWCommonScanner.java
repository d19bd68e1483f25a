/*
 * Gathers API metadata from every configured VersionApiCandidate. The no-argument scan asks the
 * resource helper for the environment's target resources. Each candidate then resolves the same
 * resource list, and all results are merged into one set. Equal ApiMetadata entries from different
 * candidates collapse into one, and a null candidate list gives an empty set.
 */
package com.drarenor.loadbalance.scan;

import com.drarenor.loadbalance.scan.candidate.DWResourceHelper;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.candidate.VersionApiCandidate;
import com.drarenor.loadbalance.scan.metadata.ApiMetadata;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.core.env.Environment;

public class DWCommonScanner  {

    Environment environment;

    List<VersionApiCandidate> apiCandidates;

    DWResourceHelper dwResourceHelper;

    public DWCommonScanner(Environment environment,List<VersionApiCandidate> apiCandidates,DWResourceHelper dwResourceHelper) {
        this.environment = environment;
        this.apiCandidates = apiCandidates;
        this.dwResourceHelper = dwResourceHelper;
    }

    /**
     * Resolves the target resources and collects the api metadata of all candidates.
     */
    public Set<ApiMetadata> scan() throws Exception {
        // Any exception from the helper or from a candidate propagates, so one failure ends the
        // whole scan.
        return scan(dwResourceHelper.getDWTargetResource(environment));
    }

    /**
     * Collects the api metadata of all candidates from the given resources; without candidates
     * nothing is scanned.
     */
    public Set<ApiMetadata> scan(List<DWTargetResource> targetResourceList) throws Exception {
        Set<ApiMetadata> versionPathSet = new HashSet<>();
        if (apiCandidates == null) {
            return versionPathSet;
        }
        for (VersionApiCandidate apiCandidate : apiCandidates) {
            // The order of candidates does not matter for the result, because the entries go into
            // a HashSet.
            versionPathSet.addAll(apiCandidate.resolver(targetResourceList));
        }
        return versionPathSet;
    }
}
