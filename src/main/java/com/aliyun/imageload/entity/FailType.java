/*
 * Failure causes: unknown, network, missing file, wrong file type, decoding.
 */
package com.aliyun.imageload.entity;

/**
 * 加载失败的原因，记录在 ImageLoadParam.failtype
 */
public enum FailType {
	unknown, network, file_not_exist, filetype, decode_error
}
