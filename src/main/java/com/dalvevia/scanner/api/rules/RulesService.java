package com.dalvevia.scanner.api.rules;

import com.google.common.reflect.TypeToken;
import com.dalvevia.scanner.api.AbstractRestService;
import com.dalvevia.scanner.api.issues.ScanRuleDetails;
import com.dalvevia.scanner.api.project.ProfileException;
import com.dalvevia.scanner.http.HttpConnector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Manage scan rules
 *
 */
public class RulesService extends AbstractRestService {


  public RulesService(HttpConnector connector) {
    super(connector);
  }

  /**
   * List rule repositories available
   */
  public List<ScanRepositoryDescrition> listScanRepositories() {
    ListAvailableScanRepositoriesRequest request = new ListAvailableScanRepositoriesRequest();

    // Any non-2xx status throws, so callers never receive a partial or empty list on failure.
    try (Response response = connector.call(get(request).build())) {
      if (!response.isSuccessful()) {
        throw new IllegalStateException("Call to API failed with status code " + response.code());
      }

      // The TypeToken keeps the generic element type, so the JSON is read as a list of
      // descriptions and not as raw maps.
      Type type = new TypeToken<List<ScanRepositoryDescrition>>() {
      }.getType();
      return body(response, type);
    }

  }

  /**
   * Give details about a scan rule
   * @param projectId the project id
   * @param rule the rule
   * @return the details if found
   */
  public Optional<ScanRuleDetails> details(long projectId, String rule) {
    RuleDetailsRequest request = new RuleDetailsRequest(projectId, rule);

    try (Response response = connector.call(get(request).build())) {
      if(response.isSuccessful()) {
        return Optional.of(body(response, ScanRuleDetails.class));
      }

      // A 404 means the rule is unknown and yields empty, while any other failure status throws.
      if(response.code()!=404) {
        throw new IllegalStateException("Call to API failed with status code " + response.code());
      }
    }

    return Optional.empty();
  }

  /**
   * Apply selected rule repository to a project
   * @param request the details of project and rule repository
   */
  public void select(SelectProjectScanRepositoryRequest request) {
    try (Response response = connector.call(post(request).build())) {
      if (!response.isSuccessful()) {
        throw new IllegalStateException("Call to API failed with status code " + response.code());
      }

    }
  }

  /**
   * Get the rule repository set for a project
   * @param pid project id
   * @return the rule repository or empty if none has been configured
   */
  public Optional<ScanRepositoryDescrition> getProjectRepository(Long pid) {
    try (Response response = connector.call(get(new GetProjectScanRepositoryRequest(pid)).build())) {
      // Every non-2xx status, including server errors, gives empty here, and a null body also maps
      // to empty.
      if (response.isSuccessful()) {
        Type type = new TypeToken<ScanRepositoryDescrition>() {
        }.getType();
        return Optional.ofNullable(body(response, type));
      }

    }

    return Optional.empty();
  }

  /**
   * Upload a rule repository
   * @param request the details and rules
   */
  public void upload(UploadScanRepositoryRequest request) {
    try {
      // A fresh temp directory keeps the fixed name repository.zip from clashing between calls.
      Path tmpDir = Files.createTempDirectory("");
      File tmpZip = tmpDir.resolve("repository.zip").toFile();

      try {
        zip(request.getFile(), tmpZip);
      } catch (IOException e) {
        FileUtils.deleteQuietly(tmpDir.toFile());
        throw e;
      }

      okhttp3.Request.Builder builder = requestBuilder();
      builder.url(requestUrl(request).build());

      MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
      RequestBody file = RequestBody.create(MediaType.parse("application/zip"), tmpZip);
      // The part keeps the original file name, but the bytes sent are the zipped copy.
      bodyBuilder.addFormDataPart("file", request.getFile().getName(), file);

      okhttp3.Request httpRequest = builder.post(bodyBuilder.build()).build();

      try (Response response = connector.call(httpRequest)) {
        if (!response.isSuccessful()) {
          throw new ProfileException("Unable to upload scanned rules profile: " + error(response));
        }
      } finally {
        // The temp directory is removed after the call, even when the upload fails.
        FileUtils.deleteQuietly(tmpDir.toFile());
      }
    } catch (IOException e) {
      // IOExceptions from zipping, the temp directory or the call are all rewrapped as
      // ProfileException.
      throw new ProfileException("Unable to create temp file to zip the repository", e);
    }
  }


    /**
     * Download a repository. The repository is received as a zip content and extracted into the request file
     *
     * @param request the rest request
     */
    public void downloadRepository(DownloadScanRepositoryRequest request) {
      okhttp3.Request httpRequest = get(request).build();

      try {
        try (Response response = connector.call(httpRequest)) {
          if (!response.isSuccessful()) {
            throw new ProfileException("Unable to download scanned rules profile: " + error(response));
          }

          // The temp directory is created only after a successful status, so failed calls leave
          // nothing on disk.
          Path tmpDir = Files.createTempDirectory("");
          Path tmpZip = tmpDir.resolve("repository.zip");
          try (OutputStream output = Files.newOutputStream(tmpZip);
               InputStream stream = response.body().byteStream()) {
            IOUtils.copy(stream, output);

            // Unzip runs inside the try so the temp zip is fully written before it is read again.
            unzip(new FileInputStream(tmpZip.toFile()), request.getFile());
          } finally {
            // The downloaded zip is removed whether or not the extraction succeeds.
            FileUtils.deleteQuietly(tmpDir.toFile());
          }
        }
      } catch (IOException e) {
        throw new ProfileException("Unable to dowload repository", e);
      }
    }


  /**
   * Zip the profile file into the output file, as a single entry named after the profile file
   *
   * @param profileFile the file to zip
   * @param output the zip file to write
   * @throws IOException if reading or writing fails
   */
  private void zip(File profileFile, File output) throws IOException {
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(output));
         FileInputStream fis = new FileInputStream(profileFile)) {
      ZipEntry zipEntry = new ZipEntry(profileFile.getName());
      zos.putNextEntry(zipEntry);
      byte[] bytes = new byte[1024];
      int length;
      // read returns -1 at end of stream, so the loop stops there, and a zero-length read writes
      // nothing.
      while ((length = fis.read(bytes)) >= 0) {
        zos.write(bytes, 0, length);
      }
      zos.close();

    }
  }

  /**
   * Extract the first entry of the zip content into the profile file
   */
  private void unzip(InputStream content, File profileFile) throws IOException {
    byte[] buffer = new byte[1024];

    try (ZipInputStream zis = new ZipInputStream(content);
         FileOutputStream fos = new FileOutputStream(profileFile)) {

      // Only the first entry is read and its name is ignored, so later entries are dropped.
      zis.getNextEntry();
      int len;
      // Reads are written as they arrive until the first entry ends.
      while ((len = zis.read(buffer)) > 0) {
        fos.write(buffer, 0, len);
      }
    }
  }

}
