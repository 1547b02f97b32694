/*
 * A standalone program that checks that Jackson's streaming generator writes the one-field object
 * {"hello":42} to a fixed local file. Any exception, such as a missing folder, is only printed.
 */
package com.jalnotec.graph.server;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.FileOutputStream;

public class Test 
{

    public static void main(String[] args) {
        try 
        {
            FileOutputStream outputStream = new FileOutputStream("c:/tmp/test-output.txt");
            
            JsonFactory factory = JsonFactory.builder().build();
            
            JsonGenerator gen = factory.createGenerator(outputStream, JsonEncoding.UTF8);
            gen.writeStartObject();
            gen.writeNumberField("hello", 42);
            gen.writeEndObject();
            // Closing the generator flushes its buffered JSON into the stream.
            gen.close();
            outputStream.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
