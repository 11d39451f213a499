/*
 * Stand-in for mailer.jar, which can't be had: sends one mail over SMTP with Jakarta Mail, as
 * EMail runs it:
 *   java -jar mailer.jar -body <file> -server <host> -from <a> -to <a> -subject <s>
 *        [-cc <a>] [-bcc <a>] [-mailtype html|mime] [-charset <c>] [-attach <f1,f2>]
 *        [-hostname <h>] [-try <n>] [-ti <seconds>] [-encryption SSL|TLS] [-user <u> -password <p>]
 * The exit status is 0 when the mail was sent. OAuth sign-in (-clientid ...) is not part of this
 * stand-in and makes it fail.
 */
import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;

public class Mailer
{
  public static void main(String[] args)
  {
    HashMap<String, String> a = new HashMap<String, String>();
    for (int i = 0; i + 1 < args.length; i += 2)
      a.put(args[i], args[i + 1]);
    if (a.get("-clientid") != null)
    {
      System.out.println("OAuth sign-in is not supported by this mailer");
      System.exit(1);
    }
    int tries = Integer.parseInt(a.getOrDefault("-try", "1"));
    for (int i = 1; i <= tries; i++)
    {
      try
      {
        send(a);
        System.out.println("mail sent to " + a.get("-to") + " by " + a.get("-server"));
        System.exit(0);
      }
      catch (Exception e)
      {
        System.out.println("try " + i + ": " + e);
      }
    }
    System.exit(1);
  }

  private static void send(HashMap<String, String> a) throws Exception
  {
    String encryption = a.getOrDefault("-encryption", "").toUpperCase();
    String protocol = encryption.equals("SSL") ? "smtps" : "smtp";
    String timeout = String.valueOf(1000 * Integer.parseInt(a.getOrDefault("-ti", "60")));
    Properties p = new Properties();
    p.put("mail.transport.protocol", protocol);
    p.put("mail." + protocol + ".host", a.get("-server"));
    p.put("mail." + protocol + ".connectiontimeout", timeout);
    p.put("mail." + protocol + ".timeout", timeout);
    if (a.get("-hostname") != null)
      p.put("mail." + protocol + ".localhost", a.get("-hostname"));
    if (encryption.equals("TLS") || encryption.equals("STARTTLS"))
      p.put("mail.smtp.starttls.enable", "true");
    if (a.get("-user") != null)
      p.put("mail." + protocol + ".auth", "true");
    Session session = Session.getInstance(p);

    MimeMessage m = new MimeMessage(session);
    m.setFrom(new InternetAddress(a.get("-from")));
    m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(a.get("-to")));
    if (a.get("-cc") != null)
      m.setRecipients(Message.RecipientType.CC, InternetAddress.parse(a.get("-cc")));
    if (a.get("-bcc") != null)
      m.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(a.get("-bcc")));
    String charset = a.getOrDefault("-charset", "UTF-8");
    m.setSubject(a.get("-subject"), charset);

    String text = new String(Files.readAllBytes(new File(a.get("-body")).toPath()), charset);
    MimeBodyPart body = new MimeBodyPart();
    if ("html".equals(a.get("-mailtype")))
      body.setText(text, charset, "html");
    else
      body.setText(text, charset);
    MimeMultipart content = new MimeMultipart();
    content.addBodyPart(body);
    if (a.get("-attach") != null)
    {
      for (String f : a.get("-attach").split(","))
      {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new FileDataSource(f)));
        part.setFileName(new File(f).getName());
        content.addBodyPart(part);
      }
    }
    m.setContent(content);
    m.saveChanges();

    Transport t = session.getTransport(protocol);
    t.connect(a.get("-server"), a.get("-user"), a.get("-password"));
    t.sendMessage(m, m.getAllRecipients());
    t.close();
  }
}
