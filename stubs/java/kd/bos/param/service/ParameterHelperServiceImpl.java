/*
 * Stand-in for the host platform: answers through ParameterOrgUtils.
 */
package kd.bos.param.service;

import kd.bos.param.ParameterOrgUtils;

public class ParameterHelperServiceImpl implements IParameterHelperService {

    @Override
    public long getParamRootOrgId() {
        return ParameterOrgUtils.getParamRootOrgId();
    }
}
