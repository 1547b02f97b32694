/*
 * Holds the four startup settings and builds them from the command line. The line may carry either
 * no arguments, which gives the defaults, or exactly four positional values: port, dataset name,
 * directory and process id. Every result is validated before it is returned, so a caller gets
 * either usable options or an exception.
 */
package com.jalnotec.graph.server;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

import org.apache.jena.fuseki.Fuseki;

public record GraphServerOptions(int port, String datasetName, String directory, long prismProcessId)
{
    @Override
    public String toString() {
        return String.format("port = %d, datasetName = %s, directory = %s; prismProcessId = %d", 
            port, 
            datasetName, 
            directory, 
            prismProcessId);
    }

    static GraphServerOptions createDefault() 
    {
        // A process id of -1 means that no process is watched.
        return new GraphServerOptions(3030, "/CodeGraph", "C:/Jena/TEST", -1);
    }

    /**
     * For example, the arguments "3031 /Graph /data/db 1234" give port 3031, datasetName "/Graph",
     * directory "/data/db" and prismProcessId 1234.
     */
    static GraphServerOptions ofArgs(String[] args) 
    {
        GraphServerOptions result = null;

        switch(args.length)
        {
            case 0: result = createDefault();
                break;
            case 4:
                int port;
                try {
                    port = Integer.parseInt(args[0]);
                }
                catch(NumberFormatException e) {
                    throw new RuntimeException("Port must be an integer", e);
                }
                String datasetName = args[1];
                String directory = args[2];
                long prismProcessId;
                try {
                    prismProcessId = Long.parseLong(args[3]);
                }
                catch(NumberFormatException e) {
                    throw new RuntimeException("PrismProcessId must be an integer", e);
                }
                result = new GraphServerOptions(port, datasetName, directory, prismProcessId);
                break;
            default:
            {
                // Each argument is logged before the exception so that a wrong launch command can
                // be diagnosed.
                Fuseki.serverLog.info("Argument count: " + args.length);
                for(int i = 0; i < args.length; i++) {
                    Fuseki.serverLog.info("Argument " + i + ": " + args[i]);
                }
                throw new IllegalArgumentException("Expected 0 or 4 arguments");
            }
        }
        // result is non-null here because every case either assigns it or throws.
        result.validate();
        return result;
    }

    /**
     * The dataset name must start with '/' because it becomes the URL path prefix of every
     * endpoint. Paths.get throws InvalidPathException on a malformed string, and that is rethrown
     * as a RuntimeException.
     */
    private void validate() 
    {
        if(!datasetName.startsWith("/"))
        {
            throw new RuntimeException("Invalid datasetName. Must start with '/', but was: " + datasetName);
        }

        try
        {
            if(!Files.isDirectory(Paths.get(directory))) 
            {
                throw new RuntimeException("Directory does not exist: " + directory);
            }
        }
        catch(InvalidPathException e)
        {
            throw new RuntimeException("Invalid path: " + directory);
        }
        
    }
}
