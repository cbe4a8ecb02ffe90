/*
 * Pairs a CustomEncoder and a CustomDecoder built from one charset and one header length,
 * defaulting to the JVM charset and an 8-byte header.
 */
package com.quavovik.eibs.server.socket.impl;

import java.nio.charset.Charset;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class CodecFactory implements ProtocolCodecFactory {
	private final CustomEncoder encoder;
    private final CustomDecoder decoder;
    
    public CodecFactory(){
    	this(Charset.defaultCharset(),8);
    }
    
    public CodecFactory(Charset charSet){
    	this(charSet, 8);
    }
    
    public CodecFactory(int headlength){
    	this(Charset.defaultCharset(), headlength);
    }

    /**
     * Both codec objects are created once here, and the same instances are returned whatever
     * session is passed to the getters.
     */
    public CodecFactory(Charset charSet,int headlength) {
        this.encoder = new CustomEncoder(charSet);
        this.decoder = new CustomDecoder(charSet,headlength);
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return this.decoder;
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return this.encoder;
    }
}
