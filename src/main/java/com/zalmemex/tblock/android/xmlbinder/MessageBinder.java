/*
 * Builds and parses the XML envelope for messages. marshall writes a declaration, an outer element
 * named after the message class and a Header element from the header's getters, then the body from
 * another XmlBinder named by class. unmarshall reads the header and hands the same pull parser to
 * a body binder. The header is bound by reflection both ways, through doMakeFieldMetheds and
 * doCheckMethod, which the subclass binders reuse. Failures are logged and give a null result.
 */
package com.zalmemex.tblock.android.xmlbinder;

import com.zalmemex.tblock.android.databinding.message.Header;
import com.zalmemex.tblock.android.databinding.message.Message;
import com.zalmemex.tblock.android.databinding.message.Request;
import com.zalmemex.tblock.android.databinding.message.Response;
import com.zalmemex.tblock.android.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MessageBinder implements XmlBinder {

	/**
	 * Body binder that each unmarshall call creates anew and then keeps in this field.
	 */
	private XmlBinder delegate;

	public MessageBinder() {
		super();
	}
	
	// 설정된 method 클래스의 메소드 정보.
	public int doCheckMethod(Method[] target, String name) {
		try {
			// Matching ignores case, so tag resultCode matches setResultCode or setresultcode; the
			// first match in array order wins, and -1 means no setter.
			String data = "set" + name;
			for(int i = 0; i < target.length; i++) {
				String cmp = (String)target[i].getName();
				if(data.equalsIgnoreCase(cmp)) {
					return i;
				}
			}
		} catch(Exception e) {
			if(Logger.isErrorEnabled()) Logger.error("MessageBinder" , "### doCheckMethod ERROR!!!", e);
			return -1;
		}
		return -1;
	}
	
	// 클래스의 필드명을 파라미터(MODE)에 맞게 메소드 이름으로 만든다.
	public Method[] doMakeFieldMetheds(Class obj, Field[] fields, String mode) {

		Method[] methods = new Method[fields.length];
		
		try {
			// Only mode get is handled; any other mode returns an array of nulls. Field userId
			// becomes getUserId, and each declared field, static ones included, needs a public
			// no-argument getter or the whole result is null.
			if("get".equalsIgnoreCase(mode)) {
				for(int i = 0; i < fields.length; i++) {
					String fieldName = fields[i].getName();
					String newFieldName = "get" + fieldName.substring(0, 1).toUpperCase() +
							fieldName.substring(1, fieldName.length());
					methods[i] = obj.getMethod(newFieldName, null);
				}
			}			
		} catch(Exception e) {
			if(Logger.isErrorEnabled()) Logger.error("MessageBinder" , "### doMakeFieldMetheds ERROR!!!", e);
			return null;
		}
		return methods;
	}


	public String marshall(Object response, String binder) {

		String piece = null;

		try {
			// binder is the fully qualified name of an XmlBinder class with a public no-argument
			// constructor.
			XmlBinder bodyBinder = (XmlBinder)Class.forName(binder).newInstance();

			Message message = (Message)response;	
			List messageBody = message.getContent();
			
			// The content list must hold the Header at index 0 and the Request at index 1.
			Header header = (Header)messageBody.get(0);
			Request request = (Request)messageBody.get(1);

			StringBuffer buff = new StringBuffer();

			String messageName = message.getClass().getName();
			if(messageName.indexOf(".") != -1) {
				String[] tmp = messageName.split("[.]");
				messageName = tmp[tmp.length-1];
			}

			String headerName = header.getClass().getName();
			if(headerName.indexOf(".") != -1) {
				String[] tmp = headerName.split("[.]");
				headerName = tmp[tmp.length-1];
			}

			buff.append("<?xml version='1.0' encoding='UTF-8'?>\n");
			buff.append("<" + messageName + ">\n");
			buff.append("<Header>\n");
			Field[] fields = header.getClass().getDeclaredFields();

			Method[] methodObj = this.doMakeFieldMetheds(header.getClass(), fields, "get");
			for(int i = 0; i < fields.length; i++) {
				String fieldName = fields[i].getName();
				buff.append("<" + fieldName + ">");
				piece = (String)methodObj[i].invoke(header, null);
				if(piece == null) {
					piece = "";
				}
				buff.append(piece);
				buff.append("</" + fieldName + ">\n");
			}
			buff.append("</Header>\n");

			// A null body, which the body binder returns on failure, is written as nothing, so the
			// envelope is still produced.
			String xmlBody = bodyBinder.marshall(request, null);
			if(xmlBody == null) {
				xmlBody = "";
			}
			buff.append(xmlBody);
			buff.append("</" + messageName + ">\n");

			xmlBody = null;
			return buff.toString();
			
		} catch(Exception e) {
			if(Logger.isErrorEnabled()) Logger.error("MessageBinder" , "### marshall ERROR!!!", e);
			return null;
		}
	}

	public Object unmarshall(String xmlstream, String binder, XmlPullParser parser) {

		Message message = new Message();
		Header header = new Header();
		Response response = null;
		InputStream is = null;
		
		try {
			delegate = (XmlBinder)Class.forName(binder).newInstance();
			
			is = new ByteArrayInputStream(xmlstream.getBytes());
			XmlPullParserFactory xmlParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = xmlParserFactory.newPullParser();
			if (is != null) {
				xmlParser.setInput(is, "utf-8");
			}
			
			int eventType = xmlParser.getEventType();
			
			Method[] target = header.getClass().getMethods();
			int index = 0;

			
// Header fields are filled until </Header>, and the body binder then resumes on the same parser
// from there, so the header must come before the body in the stream.
xmlbody:	do {
				if(eventType == XmlPullParser.START_TAG) {
					String tag = xmlParser.getName();
					index = this.doCheckMethod(target, tag);
					if(index >= 0) {
						eventType = xmlParser.next();
						if(eventType == XmlPullParser.TEXT) {
							target[index].invoke(header, xmlParser.getText());
						}
					}
				}

				if((eventType == XmlPullParser.END_TAG && "Header".equalsIgnoreCase(xmlParser.getName()))
						|| eventType == XmlPullParser.END_DOCUMENT) {
					message.setHeader(header);

					// response resolve
					if("Y".equalsIgnoreCase(header.getIsError())) {
						MessageBinder binder2 = new ErrorBinder();
						ErrorBinder binder3 = (ErrorBinder)binder2;
						response = (Response)binder3.unmarshall(null, null, xmlParser);
					} else {
						response = (Response)delegate.unmarshall(null, null, xmlParser);
					}
					message.setResponse(response);
					break xmlbody;
				} else {
					eventType = xmlParser.next();
				}
			} while(true);			
		} catch(Exception e) {
			if(Logger.isErrorEnabled()) Logger.error("MessageBinder" , "### unmarshall ERROR!!!", e);
            return null;
		} finally {
			try { if (is != null) is.close(); } catch( Exception e ) {} 
		}

		return message;
	}
	
	
}
