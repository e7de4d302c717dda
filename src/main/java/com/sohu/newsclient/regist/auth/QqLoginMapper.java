/*
 * Parses QQ login responses with UserInfoMapper's token-sync parsing, adding nothing.
 */
package com.sohu.newsclient.regist.auth;

/**
 * The QQ login endpoint answers in the same form as the token sync.
 */
class QqLoginMapper extends UserInfoMapper {

    QqLoginMapper(AuthApiClient client) {
        super(client);
    }
}
