/*
 * Serves the partner pages under /partner: registration, licence activation and password reset.
 * The GET handlers only return a view name. The registration POST copies the checkbox flag onto
 * the bound form and passes it to LocalPartnerService. It then redirects and stores its message as
 * a flash attribute, which survives exactly one redirect. A successful submission lands on the
 * activation page, and any exception returns the user to the registration form with the
 * exception's message.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.dto.LocalPartnerRegisterRequest;
import com.pelralio.suite.store.services.LocalPartnerService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/partner")
@RequiredArgsConstructor
public class PartnerWebController {

    private final LocalPartnerService localPartnerService;

    // ── Formulaire d'inscription ──────────────────────────────────────────────

    @GetMapping("/register")
    public String registerForm(Model model) {
        // An empty request object gives the template's form binding a target on first display, and
        // also after an error redirect.
        model.addAttribute("form", new LocalPartnerRegisterRequest());
        return "partner/register";
    }

    /**
     * Browsers send nothing for an unchecked checkbox, so acceptCgu is read separately with a
     * default of false.
     */
    @PostMapping("/register")
    public String registerSubmit(@ModelAttribute LocalPartnerRegisterRequest form,
                                 @RequestParam(value = "acceptCgu", defaultValue = "false") boolean acceptCgu,
                                 RedirectAttributes redirectAttributes) {
        try {
            // The flag is set before submitRegistration so the service always sees an explicit
            // true or false.
            form.setAcceptCgu(acceptCgu);
            localPartnerService.submitRegistration(form);
            redirectAttributes.addFlashAttribute("msg",
                "Votre demande a bien été envoyée. Notre équipe la valide sous 24 h maximum. "
                + "Vous recevrez ensuite votre clé d\u2019activation par e-mail / WhatsApp. "
                + "Sans réponse sous 24 h, contactez le service client.");
            // Redirecting after the POST stops a page refresh from resubmitting the registration,
            // and the "msg" flash attribute is shown on the activation page.
            return "redirect:/partner/activate";
        } catch (Exception e) {
            // Every Exception type lands here, so the "error" text is whatever the thrower put in
            // getMessage(), which may be null.
            redirectAttributes.addFlashAttribute("error", e.getMessage());
            return "redirect:/partner/register";
        }
    }

    // ── Activation de licence ─────────────────────────────────────────────────

    @GetMapping("/activate")
    public String activateForm() {
        return "partner/activate";
    }

    // ── Réinitialisation mot de passe ─────────────────────────────────────────

    @GetMapping("/reset-password")
    public String resetPasswordForm() {
        return "partner/reset-password";
    }
}
