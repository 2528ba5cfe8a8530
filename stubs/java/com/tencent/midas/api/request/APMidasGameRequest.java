// Stand-in for the Tencent Midas payment SDK: the game request given to init.
package com.tencent.midas.api.request;

public class APMidasGameRequest extends APMidasBaseRequest {
}
